/*
 * Callback contract for a render, with one method for progress as an int and one for the final
 * editor result.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.EditorResult;

public
abstract class RenderBinding {
public abstract void onRenderProgress(int progress);
public abstract void onRenderCompletion(EditorResult result);
}
