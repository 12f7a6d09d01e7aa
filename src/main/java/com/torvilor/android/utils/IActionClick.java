package com.torvilor.android.utils;

/**
 * Click on one of the text commands of an action bar (for example ThreeActionsBar's cancel and
 * save); the command's text is passed.
 */
public interface IActionClick {
    void onTextCmdClick(String text);
}
