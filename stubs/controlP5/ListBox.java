// Stand-in for the controlP5 library: a list whose title bar opens and closes its items.
package controlP5;

import java.util.ArrayList;
import processing.core.PApplet;

public class ListBox extends Controller {
  static final int BAR = 14;
  ArrayList<String> items = new ArrayList<String>();
  ArrayList<Integer> values = new ArrayList<Integer>();
  int itemHeight = 12;
  boolean open = true;

  ListBox(String name, int x, int y, int w, int h) { super(name, 0, x, y, w, h); }

  public void addItem(String text, int value) { items.add(text); values.add(value); }
  public void setHeight(int h) { this.h = h; }
  public void setItemHeight(int h) { itemHeight = h; }
  public void close() { open = false; }

  int shown() { return open ? Math.min(items.size(), h / itemHeight) : 0; }

  // a click on the bar toggles the list, one on an item picks it; true when an item was picked
  boolean press(int mx, int my) {
    if (inside(mx, my, y - BAR, BAR)) { open = !open; return false; }
    if (!inside(mx, my, y, shown() * itemHeight)) return false;
    value = values.get((my - y) / itemHeight);
    return true;
  }

  void draw(PApplet p) {
    p.fill(colorBackground);
    p.rect(x, y - BAR, w, BAR);
    p.fill(255);
    p.text(label + (open ? " -" : " +"), x + 3, y - 3);
    for (int i = 0; i < shown(); i++) {
      p.fill(0xFF002244);
      p.rect(x, y + i * itemHeight, w, itemHeight);
      p.fill(255);
      p.text(items.get(i), x + 3, y + (i + 1) * itemHeight - 2);
    }
  }
}
