package cn.dalridex.safewatch.fragment;

/** 亲子互动页面 **/
public class ParentChildrenInteractionFragment extends BaseFragment {
}
