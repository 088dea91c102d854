package cn.dalridex.safewatch.fragment;

/** 计步页面 **/
public class PedometerFragment extends BaseFragment {
}
