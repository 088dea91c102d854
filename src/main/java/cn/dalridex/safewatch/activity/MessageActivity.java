/*
 * Screen with no members of its own; all behaviour comes from BaseActivity.
 */
package cn.dalridex.safewatch.activity;

public class MessageActivity
  extends BaseActivity
{}
