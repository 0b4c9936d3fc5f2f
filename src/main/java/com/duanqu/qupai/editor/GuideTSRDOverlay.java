/*
 * Shows an animated tutorial over a sample overlay, demonstrating moving, scaling, mirroring, text
 * editing and deleting in a loop. onCreateView inflates the guide layout and builds a
 * DIYOverlayController subclass that swaps in guide-specific layouts and captures highlight views.
 * onStart builds and starts one AnimatorSet through playAnimation, and onStop or a tap cancels it.
 * The steps run in sequence. Each step drives one of four Property objects that write the shared
 * guideOffset field and push the value onto the controller's view or flipView. Because
 * playAnimation reads controller, onCreateView must run before onStart.
 */
package com.duanqu.qupai.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.DialogFragment;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

import java.util.ArrayList;
import java.util.List;

public class GuideTSRDOverlay implements DIYGuideOverlay {
    /**
     * Optional callback run when the guide is tapped; a null value only skips the call.
     */
    private View.OnClickListener positiveClick;
    DynamicImage image;
    /**
     * Rotated around Y by the flip steps; it is assigned only in the non-text-only layout, so it
     * stays null otherwise and flipContent checks it.
     */
    View flipView;
    /**
     * Highlight views shown and hidden by the animation steps; mirrorHigh is assigned only for
     * non-text-only overlays, which are also the only ones that add the flip steps that touch it.
     */
    View textHigh, cancelHigh, transformHigh, mirrorHigh;

    /**
     * Created in onCreateView; playAnimation and the move, scale and delete steps all act on its
     * view.
     */
    DIYOverlayController controller ;

    public void setPositiveClick(View.OnClickListener positiveClick) {
        this.positiveClick = positiveClick;
    }

    public GuideTSRDOverlay(DynamicImage data) {
        image = data;

    }

    @Override
    public void onCreateView(DialogFragment dialog, FrameLayout container) {
        View v = FontUtil.applyFontByInflate(dialog.getActivity(),R.layout.guide_overlay_layout,null);
        FrameLayout dynamic = (FrameLayout) v.findViewById(R.id.dynamic);
        // Screen width in pixels, passed to the controller as its maximum width.
        int maxWidth = dialog.getResources().getDisplayMetrics().widthPixels;
        controller = new DIYOverlayController(dynamic,null,image,-2,
                image.path, maxWidth, false, true){
            @Override
            protected void inflatRootView() {
                // Replaces the controller's normal root with a guide layout and captures the
                // highlight views from whichever layout was inflated.
                if (isTextOnly) {
                    view = (TextOnlyEditOverlay) FontUtil.applyFontByInflate(context, R.layout.qupai_text_edit_overlay_guide, null,false);

                } else {
                    view = (EditImageWithPlay) FontUtil.applyFontByInflate(context, R.layout.qupai_edit_overlay_guide, null,false);
                    flipView = view.findViewById(R.id.content_animation);
                    mirrorHigh = view.findViewById(R.id.edit_overlay_mirror_guide);

                }
                // These three lookups run for both layouts, so each layout must contain all three
                // ids.
                textHigh = view.findViewById(R.id.edit_overlay_text_guide);
                cancelHigh = view.findViewById(R.id.edit_overlay_cancel_guide);
                transformHigh = view.findViewById(R.id.edit_overlay_transform_guide);
            }

            @Override
            protected void initView() {
                // Runs the base setup first, then adjusts visibility so the guide shows the
                // transform button and hides mirror for text-only overlays.
                super.initView();
                if (isTextOnly) {
                    mirror.setVisibility(View.GONE);
                }
                trans.setVisibility(View.VISIBLE);
                // The text-edit button is shown only when data.type is 0.
                textEdit.setVisibility(data.type == 0?View.VISIBLE:View.GONE);
            }
        };
        // A tap anywhere on the guide forwards to the caller and then cancels the looping
        // animation.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positiveClick != null) {
                    positiveClick.onClick(v);
                }
                stopAnimation();
            }
        });
        container.addView(v);
    }

    private void stopAnimation() {
        // set stays null until the first onStart, so a stop before that does nothing.
        if (set != null) {
            set.cancel();
        }
    }

    @Override
    public void onStart(DialogFragment dialog) {
        playAnimation(dialog.getActivity());
    }

    @Override
    public void onStop(DialogFragment dialog) {
        stopAnimation();
    }

    @Override
    public void onDestroyView(DialogFragment dialog, FrameLayout container) {

    }

    AnimatorSet set ;
    /**
     * Rebuilds the whole sequence on each call, replacing any earlier set. Optional steps depend
     * on the controller: flips are added only for non-text-only overlays and the text step only
     * when controller.text is non-null.
     */
    private void playAnimation(Activity a) {
        // Converts 70dp to pixels; at a density of 3 this gives 210px of travel in each direction.
        final float GUIDE_MOVE_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,70,a.getResources().getDisplayMetrics());
        set = new AnimatorSet();
        List<Animator> list = new ArrayList<>();
        // The four X moves and four Y moves set no duration, so each uses the ObjectAnimator
        // default of 300ms. Each pair returns to 0, so the view ends where it started.
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, 0f, -GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, -GUIDE_MOVE_DISTANCE, 0f));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, 0f, GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveXOffset, GUIDE_MOVE_DISTANCE, 0f));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0f, -GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, -GUIDE_MOVE_DISTANCE, 0f));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0f, GUIDE_MOVE_DISTANCE));
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, GUIDE_MOVE_DISTANCE, 0f));
        // Animates 0 to 0, so the view holds still for 500ms as a pause between phases.
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0f, 0f).setDuration(500));
        // Scales the view from 1 to 1.6 over 400ms, with the transform highlight shown from the
        // start of the step.
        ObjectAnimator xx = ObjectAnimator.ofFloat(this, scaleOffset, 1f,1.6f);
        xx.setDuration(400);
        xx.addListener(new Animator.AnimatorListener() {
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
        list.add(xx);
        // Scales back from 1.6 to 1 and hides the transform highlight when done, leaving the view
        // at its normal size for the next step.
        ObjectAnimator xxd = ObjectAnimator.ofFloat(this, scaleOffset,1.6f, 1f);
        xxd.setDuration(400);
        xxd.addListener(new Animator.AnimatorListener() {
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
        list.add(xxd);
        list.add(ObjectAnimator.ofFloat(this, moveYOffset, 0f, 0f).setDuration(500));

        if (!controller.isTextOnly) {
            // The four 200ms flip steps rotate flipView through 0, 90, 180, -90 and back to 0,
            // turning it over and then back.
            ObjectAnimator flipAscHalf = ObjectAnimator.ofFloat(this, flipOffset, 0f,90f);
            flipAscHalf.setDuration(200);
            flipAscHalf.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mirrorHigh.setVisibility(View.VISIBLE);
                    // Each flip step also starts a separate 200ms pulse on mirrorHigh outside the
                    // set, alternating between shrinking to 0.8 and growing back to 1.
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(mirrorHigh, pvhX, pvhY);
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
            ObjectAnimator flipAscFull = ObjectAnimator.ofFloat(this, flipOffset,90f, 180f);
            flipAscFull.setDuration(200);
            flipAscFull.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1f);
                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(mirrorHigh, pvhX, pvhY);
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
            // Goes from 180 to -90, a 270-degree sweep in 200ms.
            ObjectAnimator flipDescHalf = ObjectAnimator.ofFloat(this, flipOffset,180f, -90f);
            flipDescHalf.setDuration(200);
            flipDescHalf.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(mirrorHigh, pvhX, pvhY);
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
            ObjectAnimator flipDescFull = ObjectAnimator.ofFloat(this, flipOffset,  -90f,0f);
            flipDescFull.setDuration(200);
            flipDescFull.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1f);
                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(mirrorHigh, pvhX, pvhY);
                    obj.setDuration(200);
                    obj.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hides the mirror highlight only after the last flip step, so it stays
                    // visible through all four.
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
        if (controller.text!=null) {
            // Holds position for 400ms while textHigh shrinks over the same 400ms; the highlight
            // is hidden when the step ends.
            ObjectAnimator textAnim = ObjectAnimator.ofFloat(this, moveYOffset, 0f, 0f);
            textAnim.setDuration(400);
            textAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    textHigh.setVisibility(View.VISIBLE);
                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
                    ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(textHigh, pvhX, pvhY);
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
        // The delete step holds for 400ms while cancelHigh shrinks over 200ms.
        ObjectAnimator deleteAnim = ObjectAnimator.ofFloat(this, moveYOffset,0f,0f);
        deleteAnim.setDuration(400);
        deleteAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cancelHigh.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f);
                ObjectAnimator objX = ObjectAnimator.ofPropertyValuesHolder(cancelHigh, pvhX, pvhY);
                objX.setDuration(200);
                objX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cancelHigh.setVisibility(View.GONE);
                        // Hiding the controller's view makes the overlay look deleted; the set's
                        // start listener shows it again when the loop restarts.
                        controller.getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objX.start();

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
        // Plays every collected step one after another, in the order added.
        set.playSequentially(list);
        set.setTarget(this);
        set.addListener(new Animator.AnimatorListener() {
            // AnimatorSet.cancel calls onAnimationCancel before onAnimationEnd, so this flag is
            // set in time to stop onAnimationEnd from restarting the loop.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
                // Undoes the hiding done by the delete step on the previous pass.
                controller.getView().setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // loop the guide
                if (!cancelled) {
                    // Restarting from onAnimationEnd makes the guide loop until cancelled.
                    animation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * The single value shared by all four properties; because the steps run one at a time, it
     * holds whichever step wrote last.
     */
    public float guideOffset;
    /**
     * Drives horizontal translation of the controller's view.
     */
    public Property<GuideTSRDOverlay, Float> moveXOffset =
            new Property<GuideTSRDOverlay, Float>(Float.class, "guideOffset") {
                @Override
                public Float get(GuideTSRDOverlay object) {
                    return object.guideOffset;
                }

                @Override
                public void set(GuideTSRDOverlay object, Float value) {
                    object.guideOffset = value;
                    moveXContent(value);
                }
            };

    /**
     * Drives vertical translation; the pause and hold steps also use it with 0-to-0 values.
     */
    public Property<GuideTSRDOverlay, Float> moveYOffset =
            new Property<GuideTSRDOverlay, Float>(Float.class, "guideOffset") {
                @Override
                public Float get(GuideTSRDOverlay object) {
                    return object.guideOffset;
                }

                @Override
                public void set(GuideTSRDOverlay object, Float value) {
                    object.guideOffset = value;
                    moveYContent(value);
                }
            };

    /**
     * Drives uniform X and Y scale of the controller's view.
     */
    public Property<GuideTSRDOverlay, Float> scaleOffset =
            new Property<GuideTSRDOverlay, Float>(Float.class, "guideOffset") {
                @Override
                public Float get(GuideTSRDOverlay object) {
                    return object.guideOffset;
                }

                @Override
                public void set(GuideTSRDOverlay object, Float value) {
                    object.guideOffset = value;
                    scaleContent(value);
                }
            };

    /**
     * Drives Y rotation of flipView.
     */
    public Property<GuideTSRDOverlay, Float> flipOffset =
            new Property<GuideTSRDOverlay, Float>(Float.class, "guideOffset") {
                @Override
                public Float get(GuideTSRDOverlay object) {
                    return object.guideOffset;
                }

                @Override
                public void set(GuideTSRDOverlay object, Float value) {
                    object.guideOffset = value;
                    flipContent(value);
                }
            };
    void flipContent(float value){
        if (flipView != null) {
            flipView.setRotationY(value);
        }
    }
    /**
     * These helpers dereference controller, so they work only after onCreateView.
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
}
