/*
 * Handles the style tab, the reverse of the field view: it shows the context menu with some items
 * hidden and hides the three field-area buttons that the field tab shows.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

public class StylePaperViewHandle extends AbstractPaperViewHandle {
	
	@Override
	protected String getViewTabKey() {
		return PaperViewSwitchers.TAB_STYLE_VIEW;
	}

	@Override
	protected void doHandleView() {
		//显示页签样式
		displayStyle();
		//控制工具栏
		controlWholeToolBarItems(false);
		//显示右键菜单
		showWholeContextMenuItem();
		//隐藏部分右键菜单
		hidePartContextMenuItem();
		//隐藏工具栏按钮组
		hideToolButton("btn_filed_area", "btn_formula_setting", "btn_check_setting");
	}
	
}
