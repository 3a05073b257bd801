/*
 * Gives the R.anim ids used for screen changes and the loading animation many names. The fields
 * point at only seven files: two fades, four slides and one rotation. Callers can pick whichever
 * name matches their code and still get the shared animation. Changing one of those files changes
 * every name mapped to it.
 */
package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Animations for overridePendingTransition and the loader. Forward moves slide in from the
 * right, backward moves from the left, and the others fade; names of the same move share one file.
 */
public abstract class TransitionRes {

    /**
     * activityEnter and activityExit fade. They are passed to overridePendingTransition as a pair,
     * with the enter id first.
     */
    public static final int activityEnter = R.anim.fade_in;
    public static final int activityExit = R.anim.fade_out;
    /**
     * back_*, backEnter, backExit, backIn, backOut, the close names and popEnter and popExit all
     * bring the new screen in from the left and move the old one out to the right.
     */
    public static final int back_enter = R.anim.slide_in_left;
    public static final int back_exit = R.anim.slide_out_right;
    public static final int backEnter = R.anim.slide_in_left;
    public static final int backExit = R.anim.slide_out_right;
    public static final int backIn = R.anim.slide_in_left;
    public static final int backOut = R.anim.slide_out_right;
    public static final int closeEnter = R.anim.slide_in_left;
    public static final int closeEnterAnim = R.anim.slide_in_left;
    public static final int closeExit = R.anim.slide_out_right;
    public static final int closeExitAnim = R.anim.slide_out_right;
    public static final int closeOut = R.anim.slide_out_right;
    public static final int enterAnim = R.anim.fade_in;
    public static final int exit_anim = R.anim.fade_in;
    public static final int exitAnim = R.anim.fade_out;
    /**
     * The forward, light, next, open, push and slide names bring the incoming screen in from the
     * right and move the outgoing one out to the left.
     */
    public static final int forward_enter = R.anim.slide_in_right;
    public static final int forward_exit = R.anim.slide_out_left;
    public static final int forwardEnter = R.anim.slide_in_right;
    public static final int forwardExit = R.anim.slide_out_left;
    public static final int forwardIn = R.anim.slide_in_right;
    public static final int forwardOut = R.anim.slide_out_left;
    public static final int light_slide_in = R.anim.slide_in_right;
    public static final int light_slide_out = R.anim.slide_out_left;
    /**
     * loadingRotate is the only name for loading_rotate, and it is not part of an enter and exit
     * pair.
     */
    public static final int loadingRotate = R.anim.loading_rotate;
    public static final int nextIn = R.anim.slide_in_right;
    public static final int nextOut = R.anim.slide_out_left;
    public static final int openEnter = R.anim.slide_in_right;
    public static final int openEnterAnim = R.anim.slide_in_right;
    public static final int openExit = R.anim.slide_out_left;
    public static final int openExitAnim = R.anim.slide_out_left;
    public static final int popEnter = R.anim.slide_in_left;
    public static final int popExit = R.anim.slide_out_right;
    /**
     * push_left_in and push_left_out form the forward pair, and push_right_in and push_right_out
     * form the backward pair.
     */
    public static final int push_left_in = R.anim.slide_in_right;
    public static final int push_left_out = R.anim.slide_out_left;
    public static final int push_right_in = R.anim.slide_in_left;
    public static final int push_right_out = R.anim.slide_out_right;
    public static final int pushEnter = R.anim.slide_in_right;
    public static final int pushExit = R.anim.slide_out_left;
    /**
     * slide_in_from_right and slide_out_from_left are the same files as slide_in_right and
     * slide_out_left.
     */
    public static final int slide_in_from_right = R.anim.slide_in_right;
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_from_left = R.anim.slide_out_left;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_right = R.anim.slide_out_right;
    public static final int slideEnter = R.anim.slide_in_right;
    public static final int slideExit = R.anim.slide_out_left;
    /**
     * zoom_exit is a plain fade_out, not a zoom.
     */
    public static final int zoom_exit = R.anim.fade_out;
}
