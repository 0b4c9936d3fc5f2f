/*
 * A full-screen dialog fragment that plays an endless animated tutorial over an overlay editor.
 * onCreateView reads the DynamicImage from the arguments and builds an anonymous
 * DIYOverlayController subclass. That subclass inflates guide-specific overlay layouts and stores
 * their highlight views in this fragment's fields. onResume builds and starts a looping
 * AnimatorSet, and onPause strips its listeners and cancels it. Each step animates one of four
 * Property objects; all of them share the single guideOffset float and pass each value on to
 * translate, scale or rotate the controller's view.
 */
package com.duanqu.qupai.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

import java.util.ArrayList;
import java.util.List;

public class GuideForOverlayDialog extends DialogFragment {
	
	/**
	 * Bundle key used by newInstance to store the DynamicImage and by onCreateView to read it
	 * back, so both sides must use this same constant.
	 */
	public static final String KEY_DATA = "data";
	public static final int CHANGE_OVERLAYBATCH_TIP = 5;
	/**
	 * Called from onDismiss after the framework handling; when null, dismissal has no extra
	 * callback.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener;
	/**
	 * Created in onCreateView; playAnimation and every property setter use it, so they require
	 * onCreateView to have run first.
	 */
	DIYOverlayController controller;
	/**
	 * Assigned only for non-text-only overlays and otherwise left null, which is why flipContent
	 * checks it.
	 */
	View flipView;
	/**
	 * Highlight views looked up in inflatRootView. mirrorHigh stays null for text-only overlays,
	 * but only the flip steps use it, and those steps are skipped in that case.
	 */
	View cancelHigh;
	View transformHigh;
	View textHigh;
	View mirrorHigh;

	/**
	 * Puts the data in the fragment arguments rather than a field, so onCreateView can still read
	 * it when the framework recreates the fragment.
	 */
	public static GuideForOverlayDialog newInstance(DynamicImage data) {
		GuideForOverlayDialog tip = new GuideForOverlayDialog();
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, data);
		tip.setArguments(args);
		return tip;
	}	
	
	public void setmOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
		this.mOnDismissListener = mOnDismissListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// STYLE_NO_INPUT makes the dialog window non-focusable and non-touchable, so the guide
		// only displays and never takes user input.
		setStyle(DialogFragment.STYLE_NO_INPUT,
				R.style.Theme_Dialog_Overlay_Fullscreen);
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container passed in is ignored.
		View view = FontUtil.applyFontByInflate(getActivity(), R.layout.guide_overlay_layout, null);
		
		FrameLayout parent = (FrameLayout) view.findViewById(R.id.dynamic);
		DynamicImage data = (DynamicImage) getArguments().getSerializable(KEY_DATA);
		int width = getResources().getDisplayMetrics().widthPixels;
		
		// The anonymous subclass replaces the controller's inflation and view setup with guide
		// layouts, and it receives the screen width in pixels.
		controller = new DIYOverlayController(parent, null, data, -2, (data).path, width, false, true){
			// Chooses the layout by isTextOnly. Only the non-text-only branch finds flipView and
			// mirrorHigh. The text, cancel and transform highlights are looked up in either
			// layout.
			protected void inflatRootView() {
				if (this.isTextOnly) {
					this.view = (TextOnlyEditOverlay)FontUtil.applyFontByInflate(context, R.layout.qupai_text_edit_overlay_guide, null, false);
					
				} else {
					this.view = (EditImageWithPlay)FontUtil.applyFontByInflate(context, R.layout.qupai_edit_overlay_guide, null, false);
					flipView = this.view.findViewById(R.id.content_animation);
					mirrorHigh = this.view.findViewById(R.id.edit_overlay_mirror_guide);
					
				}
				textHigh = this.view.findViewById(R.id.edit_overlay_text_guide);
				cancelHigh = this.view.findViewById(R.id.edit_overlay_cancel_guide);
				transformHigh = this.view.findViewById(R.id.edit_overlay_transform_guide);
			}
			
			// After the base setup, this hides the mirror button for text-only overlays, always
			// shows the transform handle, and shows the text-edit button only when data.type is 0.
			protected void initView() {
				super.initView();
				if(this.isTextOnly){
					mirror.setVisibility(View.GONE);
				}
				trans.setVisibility(View.VISIBLE);
				
				textEdit.setVisibility(this.data.type == 0 ? View.VISIBLE : View.GONE);
			}
		};
		return view;
	}

	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}
	
	public void onStart() {
		super.onStart();
		
	}	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// A new set is built on every resume; the set from the previous resume was already
		// cancelled and dropped in onPause.
		playAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed before cancel. Cancel also fires onAnimationEnd, and the looping
		// listener would otherwise start the set again.
		if (mGuideSet != null) {
			mGuideSet.removeAllListeners();
			mGuideSet.cancel();
			mGuideSet = null;
		}
	}

    /**
     * Shared backing value for all four properties; it holds whatever the most recently running
     * step last wrote.
     */
    public float guideOffset;
    private AnimatorSet mGuideSet;
    private void playAnimation() {
        // Converts 70 dp to pixels, for example 140 px on a density-2 screen.
        final float GUIDE_MOVE_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, getResources().getDisplayMetrics());
        AbstractEditOverlay view  = (AbstractEditOverlay) controller.getView();
        AnimatorSet set = new AnimatorSet();
        List<Animator> list = new ArrayList<>();
        // Moves left by the distance and back, then right and back, each at the animator's default
        // duration, so the view ends at translation 0.
        list.add(
                ObjectAnimator.ofFloat(this, moveXOffset, 0, -GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, -GUIDE_MOVE_DISTANCE, 0));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, 0, GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, GUIDE_MOVE_DISTANCE, 0));
        //沿Y轴移动
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0.0f, -GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, -GUIDE_MOVE_DISTANCE, 0));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0, GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, GUIDE_MOVE_DISTANCE, 0));
        // Animating from 0 to 0 for 500 ms changes nothing visible and works as a pause between
        // steps.
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0.0f, 0.0f).setDuration(500));
        //放大
        ObjectAnimator scaleOff = ObjectAnimator.ofFloat(this, scaleOffset, 1.0f, 1.6f);
        scaleOff.setDuration(400);
        scaleOff.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                transformHigh.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        list.add(scaleOff);
        //缩小
        ObjectAnimator scaleIn = ObjectAnimator.ofFloat(this, scaleOffset, 1.6f, 1f);
        scaleIn.setDuration(400);
        scaleIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transformHigh.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        list.add(scaleIn);
        // A second 500 ms pause, before the flip steps.
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0.0f, 0.0f).setDuration(500));
        // 翻转动画
        if (!controller.isTextOnly) {
            // The flip runs in four 200 ms stages: 0→90, 90→180, 180→-90 and -90→0 degrees around
            // Y. Each stage starts its own 200 ms pulse of mirrorHigh between scale 1 and 0.8.
            // These pulses sit outside the set, so onPause does not cancel them.
            ObjectAnimator flipAscHalf = ObjectAnimator.ofFloat(this, flipOffset, 0.0f, 90.0f);
            flipAscHalf.setDuration(200);
            flipAscHalf.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mirrorHigh.setVisibility(View.VISIBLE);

                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f);

                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                            mirrorHigh, pvhX, pvhY);
                    obj.setDuration(200);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            list.add(flipAscHalf);
            ObjectAnimator flipAscFull = ObjectAnimator.ofFloat(this, flipOffset, 90.0f, 180.0f);
            flipAscFull.setDuration(200);
            flipAscFull.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.0f);

                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                            mirrorHigh, pvhX, pvhY);
                    obj.setDuration(200);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            list.add(flipAscFull);
            // This stage sweeps 270 degrees in the same 200 ms that the other stages use for 90,
            // so it turns three times as fast.
            ObjectAnimator flipDescHalf = ObjectAnimator.ofFloat(this, flipOffset, 180.0f, -90f);
            flipDescHalf.setDuration(200);
            flipDescHalf.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f);

                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                            mirrorHigh, pvhX, pvhY);
                    obj.setDuration(200);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            list.add(flipDescHalf);

            ObjectAnimator flipDescFull = ObjectAnimator.ofFloat(this, flipOffset, -90.0f, 0.0f);
            flipDescFull.setDuration(200);
            flipDescFull.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.0f);

                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                            mirrorHigh, pvhX, pvhY);
                    obj.setDuration(200);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The mirror highlight is hidden only after the last flip stage, so it stays
                    // shown through all four stages.
                    mirrorHigh.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            list.add(flipDescFull);
        }
        // 文字编辑
        if(controller.text != null) {
            final ObjectAnimator textAnim = ObjectAnimator.ofFloat(this, moveYOffset, 0.0f, 0.0f);
            textAnim.setDuration(400);
            textAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    textHigh.setVisibility(View.VISIBLE);
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f);

                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                            textHigh, pvhX, pvhY);
                    obj.setDuration(400);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    textHigh.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            list.add(textAnim);
        }
        // 取消cell
        ObjectAnimator deleteAnim = ObjectAnimator.ofFloat(this, moveYOffset, 0.0f, 0.0f);
        deleteAnim.setDuration(400);
        deleteAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cancelHigh.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f);

                ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(
                        cancelHigh, pvhX, pvhY);
                obj.setDuration(200);
                obj.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cancelHigh.setVisibility(View.GONE);
                        controller.getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                obj.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        list.add(deleteAnim);
        // Steps run one after another in list order, so the order of the adds above is the order
        // shown on screen.
        set.playSequentially(list);
        // Every child animator already targets this fragment, so this call does not change their
        // targets.
        set.setTarget(this);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Undoes the GONE set by the delete step, so every loop starts with the overlay
                // showing.
                controller.getView().setVisibility(View.VISIBLE);
            }

            // Restarting from the end listener makes the tutorial loop until onPause removes this
            // listener.
            @Override
            public void onAnimationEnd(Animator animation) {
                //循环下去
                animation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Kept so onPause can cancel the set.
        mGuideSet = set;
        set.start();
    }

    /**
     * These helpers apply a property value to the controller's view. Translation and scale act on
     * the whole overlay, while rotation acts only on flipView.
     */
    void moveXContent(float value) {
        controller.getView().setTranslationX(value);
    }
    void moveYContent(float value) {
        controller.getView().setTranslationY(value);
    }
    void scaleContent(float scale) {
        controller.getView().setScaleX(scale);
        controller.getView().setScaleY(scale);
    }
    void flipContent(float value) {
        // flipView is null for text-only overlays, and this check makes flipping a no-op there.
        if(flipView != null) {
            flipView.setRotationY(value);
        }
    }

    /**
     * All four properties share the name "guideOffset" and the same backing field. Each animator
     * here gives explicit start and end values, so get is not needed to find a starting value.
     * Each setter records the value and then moves the view.
     */
    public Property<GuideForOverlayDialog, Float> moveXOffset = new Property<GuideForOverlayDialog, Float>(Float.class, "guideOffset") {
        @Override
        public Float get(GuideForOverlayDialog object) {
            return object.guideOffset;
        }

        @Override
        public void set(GuideForOverlayDialog object, Float value) {
            object.guideOffset = value;
            moveXContent(value);
        }
    };
    /**
     * The vertical counterpart of moveXOffset. It is also used for the 0→0 pause steps, which keep
     * re-applying translationY 0.
     */
    public Property<GuideForOverlayDialog, Float> moveYOffset = new Property<GuideForOverlayDialog, Float>(Float.class, "guideOffset") {
        @Override
        public Float get(GuideForOverlayDialog object) {
            return object.guideOffset;
        }

        @Override
        public void set(GuideForOverlayDialog object, Float value) {
            object.guideOffset = value;
            moveYContent(value);
        }
    };
    /**
     * Sets scaleX and scaleY to the same value, so the overlay keeps its aspect ratio while
     * zooming.
     */
    public Property<GuideForOverlayDialog, Float> scaleOffset = new Property<GuideForOverlayDialog, Float>(Float.class, "guideOffset") {
        @Override
        public Float get(GuideForOverlayDialog object) {
            return object.guideOffset;
        }

        @Override
        public void set(GuideForOverlayDialog object, Float value) {
            object.guideOffset = value;
            scaleContent(value);
        }
    };
    /**
     * Its values are degrees of rotation around the Y axis, applied to flipView only.
     */
    public Property<GuideForOverlayDialog, Float> flipOffset = new Property<GuideForOverlayDialog, Float>(Float.class, "guideOffset") {
        @Override
        public Float get(GuideForOverlayDialog object) {
            return object.guideOffset;
        }

        @Override
        public void set(GuideForOverlayDialog object, Float value) {
            object.guideOffset = value;
            flipContent(value);
        }
    };
}
