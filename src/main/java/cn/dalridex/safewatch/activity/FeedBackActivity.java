package cn.dalridex.safewatch.activity;

/**
 * Adds nothing of its own; it takes all behaviour from BaseActivity, including being listed in
 * activityList.
 */
public class FeedBackActivity
  extends BaseActivity
{}
