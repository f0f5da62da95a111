// Stand-in for the controlP5 library: a line of text.
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller {
  Textlabel(String name, String text, int x, int y) { super(name, 0, x, y, 0, 0); label = text; }

  public void setValue(String text) { label = text; }

  boolean press(int mx, int my) { return false; }

  void draw(PApplet p) {
    p.fill(255);
    p.text(label, x, y + 12);
  }
}
