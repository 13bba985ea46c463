// Stand-in for the phone maker's full-screen canvas, which no registry serves. GameScreen and
// HelpScreen extend it and call only Canvas members, so it is a plain Canvas with nothing of its own.
package com.hellomoto.fullscreen;

public abstract class FullCn extends javax.microedition.lcdui.Canvas {
}
