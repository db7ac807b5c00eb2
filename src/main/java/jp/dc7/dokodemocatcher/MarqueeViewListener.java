/*
 * Receives two callbacks that signal the end of a marquee.
 */
package jp.dc7.dokodemocatcher;

import java.util.EventListener;

public interface MarqueeViewListener extends EventListener {
    public void endedMarquee();
    public void endedMarquee_Catchcopy();
}
