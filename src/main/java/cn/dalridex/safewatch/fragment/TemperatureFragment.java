package cn.dalridex.safewatch.fragment;

/** 体温页面 **/
public class TemperatureFragment extends BaseFragment {
}
