// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
// Everything the game calls on it comes from javax.microedition.lcdui.Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
