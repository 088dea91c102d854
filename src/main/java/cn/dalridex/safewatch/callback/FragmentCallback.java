/*
 * Declares what a host offers its fragments: adding a fragment into a container with an action
 * callback, removing one, and passing numbered actions with a data map.
 */
package cn.dalridex.safewatch.callback;

import cn.dalridex.safewatch.fragment.BaseFragment;
import cn.dalridex.safewatch.fragment.BaseFragment.ActionCallBack;

import java.util.Map;

public interface FragmentCallback {
    void addFragment(int containerId, BaseFragment tobeAddedFragment, ActionCallBack action);

    void removeFragment(BaseFragment fragment);

    boolean dispatchAction(int actionId, Map<String, Object> data);

    void sendAction(int actionId, Map<String, Object> data);
}
