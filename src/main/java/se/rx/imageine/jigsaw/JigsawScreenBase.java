/*
 * Supplies the enter and exit transitions for jigsaw screens. Each fade or slide helper takes an
 * animation from the pool, blocks input with startBlocking and registers an end callback that
 * calls stopBlocking before running a caller-supplied action. Fade-in and slide-in share the
 * onFinish slot, while fade-out and slide-out share onEndAction. Starting a second transition of
 * the same kind before the first ends therefore replaces the pending action.
 */
package se.rx.imageine.jigsaw;

import se.rx.render.Interpolators;
import se.rx.render.Screen;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;

public abstract class JigsawScreenBase extends Screen
{
    //region Constructor and fields

    public JigsawScreenBase(ImageEditorScreen driver)
    {
        super(driver.getScene());
        this.context = driver;
    }

    //endregion


    protected void fadeIn(SceneNode node, long time)
    {
        fadeInThen(node, time, null);
    }

    protected void slideIn(SceneNode node, boolean right, long time)
    {
        slideInThen(node, right, time, null);
    }

    protected void fadeInThen(SceneNode node, long time, Runnable action)
    {
        onFinish = action;
        // Raises alpha from 0 to 255 over 70 ms, starting at the given clock time.
        Animation fadeIn = AnimationPool.getInstance().obtainAlpha(node, 0, 255, 70, Interpolators.getLinear());
        fadeIn.setStartTime(time);
        fadeIn.setHideOnEnd(true);
        fadeIn.setEndAction(fadeInDone);
        startBlocking();
        scene.addAnimation(fadeIn);
    }

    protected void slideInThen(SceneNode node, boolean right, long time, Runnable action)
    {
        onFinish = action;
        // Starts one scene width off to the chosen side and ends horizontally centred, keeping the
        // node's vertical position.
        float offset = right ? scene.getWidth() : scene.getWidth() * -1;
        Animation fadeIn = AnimationPool.getInstance().obtainTranslate(node,
                offset,
                node.getY(),
                (scene.getWidth() - node.getWidth()) / 2,
                node.getY(),
                400,
                Interpolators.getDecelerate());
        fadeIn.setEndAction(fadeInDone);
        fadeIn.setHideOnEnd(true);
        fadeIn.setStartTime(time);
        startBlocking();
        scene.addAnimation(fadeIn);
    }

    protected void fadeOut(SceneNode node, boolean restart, long time)
    {
        fadeOutThen(node, restart, time, null);
    }

    protected void fadeOutThen(SceneNode node, boolean restart, long time, Runnable action)
    {
        onEndAction = action;
        Animation fadeOut = AnimationPool.getInstance().obtainAlpha(node, 255, 0, 70, Interpolators.getLinear());
        fadeOut.setStartTime(time);
        fadeOut.setHideOnEnd(true);
        fadeOut.setFillAfter(false);
        // restart selects the end callback that also calls context.refresh after the caller's
        // action.
        if(restart)
        {
            fadeOut.setEndAction(slideEndAction);
        }
        else
        {
            fadeOut.setEndAction(slideDone);
        }
        startBlocking();
        scene.addAnimation(fadeOut);
    }

    protected void slideOut(SceneNode node, boolean right, boolean restart, long time)
    {
        slideOutThen(node, right, restart, time, null);
    }

    protected void slideOutThen(SceneNode node, boolean right, boolean restart, long time, Runnable action)
    {
        onEndAction = action;
        // right=true moves the node to one scene width to the left, and false to one scene width
        // to the right, over 400 ms.
        float offset = right ? scene.getWidth() * -1 : scene.getWidth();
        Animation slideOut = AnimationPool.getInstance().obtainTranslate(node,
                node.getX(),
                node.getY(),
                offset,
                node.getY(),
                400,
                Interpolators.getAccelerate());
        if(restart)
        {
            slideOut.setEndAction(slideEndAction);
        }
        else
        {
            slideOut.setEndAction(slideDone);
        }
        slideOut.setStartTime(time);
        slideOut.setFillAfter(false);
        startBlocking();
        scene.addAnimation(slideOut);
    }


    //region Properties

    protected Runnable onFinish = null;
    protected Runnable onEndAction = null;

    //endregion

    protected final ImageEditorScreen context;

    //region Methods

    private final Runnable fadeInDone = new Runnable()
    {
        @Override
        public void run()
        {
            stopBlocking();
            if(onFinish != null)
            {
                onFinish.run();
            }
        }
    };
    private final Runnable slideDone = new Runnable()
    {
        @Override
        public void run()
        {
            stopBlocking();
            if(onEndAction != null)
            {
                onEndAction.run();
            }
        }
    };
    /**
     * Differs from slideDone only in refreshing the driver last, after the caller's action has
     * run.
     */
    private final Runnable slideEndAction = new Runnable()
    {
        @Override
        public void run()
        {
            stopBlocking();
            if(onEndAction != null)
            {
                onEndAction.run();
            }
            context.refresh();
        }
    };

    //endregion
}
