/*
 * Contract for a game state: an update step plus painting onto an LCDUI Graphics.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public interface GameState {
    void update();

    void paint(Graphics g);
}
