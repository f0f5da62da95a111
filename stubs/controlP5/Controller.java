// Stand-in for the controlP5 library: the part every control shares.
package controlP5;

import processing.core.PApplet;

public class Controller {
  String label;
  int id, x, y, w, h;
  float value;
  int colorBackground = 0xFF003366;

  Controller(String name, float value, int x, int y, int w, int h) {
    this.label = name; this.value = value;
    this.x = x; this.y = y; this.w = w; this.h = h;
  }

  public void setId(int id) { this.id = id; }
  public int id() { return id; }
  public float value() { return value; }
  public void setLabel(String label) { this.label = label; }
  /**
   * These setters return void in this stub, while controlP5's return the controller so calls can
   * be chained.
   */
  public void setColorBackground(int c) { colorBackground = c; }

  boolean inside(int mx, int my, int top, int height) {
    return mx >= x && mx < x + w && my >= top && my < top + height;
  }

  // true when the click belongs to this control
  boolean press(int mx, int my) { return inside(mx, my, y, h); }

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y, w, h);
    p.fill(255);
    p.text(label, x + 3, y + h - 5);
  }
}
