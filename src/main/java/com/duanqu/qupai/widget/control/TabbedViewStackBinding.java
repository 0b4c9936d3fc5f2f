/*
 * Links a TabGroup to a ViewStack: registered as the group's listener, it passes each new checked
 * index, -1 included, to the stack as its active index.
 */
package com.duanqu.qupai.widget.control;

/**
 * Shows the view of the view stack at the index of the checked tab.
 */
public class TabbedViewStackBinding implements TabGroup.OnCheckedChangeListener {

    private ViewStack _ViewStack;

    public void setViewStack(ViewStack stack) {
        _ViewStack = stack;
    }

    public ViewStack getViewStack() {
        return _ViewStack;
    }

    @Override
    public void onCheckedChanged(TabGroup group, int checkedIndex) {
        _ViewStack.setActiveIndex(checkedIndex);
    }
}
