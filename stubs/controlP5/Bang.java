// Stand-in for the controlP5 library: a bang, a square that fires on a click, labelled below.
package controlP5;

import processing.core.PApplet;

public class Bang extends Controller {
  Bang(String name, int x, int y, int w, int h) { super(name, 1, x, y, w, h); }

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    p.text(label, x, y + h + 12);
  }
}
