import java.util.Vector;

// A menu panel (a list of Items shown by Device) and the text wrapper.
public final class TextWrapper {

   // bits: 4 pick list, 16 framed text, 32 highlight the selection, 4096 first-run
   // language list, 8192 first-run sound prompt, 32768 mode list; the others are MainScreen's
   int flags;
   Vector items = new Vector();
   // right soft key
   Item focus;
   // left soft key, and the action of a pick list
   Item cancelItem;
   Item selectedItem;
   Device listener;
   // x: centre, y: top of the items, width, height of all items, visibleHeight: height shown
   int x;
   int y;
   int width;
   int height;
   int visibleHeight;
   // 3 centres the panel vertically, 17 puts it at the top
   int anchor = 3;
   // index of the first item shown
   int scrollPos;

   public final void add(Item item) {
      this.items.addElement(item);
   }

   // Adds text as lines (font 3 unless it switches with #n).
   public final void add(String text) {
      String[] lines = wrap(text, Device.screenWidth - 40, 3);

      for(int line = 0; line < lines.length; ++line) {
         this.add(new Item(1, lines[line]));
      }
   }

   public final void layout() {
      this.width = 0;
      this.height = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         Item item = (Item)this.items.elementAt(index);
         this.width = Math.max(this.width, item.getWidth());
         this.height += item.getHeight();
      }

      // Adds 20 pixels of padding, and the panel is never narrower than half the screen (88 on a
      // 176-pixel screen).
      this.width = Math.max(this.width + 20, Device.screenWidth / 2);
      int margin = Text.fontHeight(3) + 12;
      // The margin is kept above and below; taller content scrolls within visibleHeight.
      this.visibleHeight = Math.min(this.height, Device.screenHeight - 2 * margin);
      this.x = Device.screenWidth / 2;
      // Bit 2 is set in 3 but not in 17, so 17 puts the top at the margin.
      this.y = (this.anchor & 2) != 0 ? (Device.screenHeight - this.visibleHeight) / 2 : margin;
      if(!this.items.contains(this.selectedItem)) {
         this.selectedItem = null;

         // The loop runs downward, so the last assignment wins: the first type-0 item at or after
         // scrollPos.
         for(int index = this.items.size() - 1; index >= this.scrollPos; --index) {
            Item item = (Item)this.items.elementAt(index);
            if(item.type == 0) {
               this.selectedItem = item;
            }
         }
      }

      int selection = this.items.indexOf(this.selectedItem);
      // With no selectable item, the selection is -1 and scrollPos stays.
      while(selection >= this.end()) {
         ++this.scrollPos;
      }
   }

   // Index after the last item that fits below scrollPos.
   final int end() {
      int top = 0;
      int index;
      for(index = this.scrollPos; index < this.items.size(); ++index) {
         top += ((Item)this.items.elementAt(index)).getHeight();
         // At least one item is always counted, even one taller than visibleHeight. So end() >
         // scrollPos while items remain, and the scrolling loops end.
         if(top > this.visibleHeight && index > this.scrollPos) {
            break;
         }
      }

      return index;
   }

   // Highlights the next entry in direction (-1 up, 1 down); without one, scrolls the text.
   final void move(int direction) {
      int count = this.items.size();
      if(this.selectedItem != null) {
         // Only type-0 items take the highlight; others are stepped over.
         for(int index = this.items.indexOf(this.selectedItem) + direction; index >= 0 && index < count; index += direction) {
            Item item = (Item)this.items.elementAt(index);
            if(item.type == 0) {
               this.selectedItem = item;
               if(index < this.scrollPos) {
                  this.scrollPos = index;
               }

               while(index >= this.end()) {
                  ++this.scrollPos;
               }
               return;
            }
         }
      }

      // With no selectable item that way, the text scrolls one item, within its ends.
      if(direction < 0 ? this.scrollPos > 0 : this.end() < count) {
         this.scrollPos += direction;
      }
   }

   // Breaks text into lines no wider than maxWidth in font, at spaces where it can and at
   // every '\n'. A "#n" switches to font n and takes no width; a line that starts in another
   // font than the given one begins with its "#n", so each line can be drawn on its own.
   public static String[] wrap(String text, int maxWidth, int font) {
      Vector lines = new Vector();
      int firstFont = font;
      int start = 0;
      int startFont = font;
      int space = -1;
      int spaceFont = font;
      int width = 0;
      int length = text.length();

      for(int index = 0; index <= length; ++index) {
         // The '\n' sentinel past the end flushes the last line, even an empty one.
         char c = index < length ? text.charAt(index) : '\n';
         int end = -1;
         int next = 0;
         if(c == '\n') {
            end = index;
            next = index + 1;
         } else if(c == '#' && index + 1 < length && text.charAt(index + 1) >= '0' && text.charAt(index + 1) <= '7') {
            font = text.charAt(++index) - '0';
         } else {
            if(c == ' ') {
               space = index;
               spaceFont = font;
            }

            width += Text.stringWidth(font, String.valueOf(c));
            // "index > start" keeps at least one character per line, even one wider than maxWidth,
            // so the loop always moves on.
            if(width > maxWidth && index > start) {
               if(space > start) {
                  end = space;
                  next = space + 1;
                  // Characters after the space are read again, so the font goes back to what it
                  // was at the space.
                  font = spaceFont;
               } else {
                  end = index;
                  // No space is on the line, so it breaks inside the word and the overflowing
                  // character starts the next line.
                  next = index;
               }
            }
         }

         if(end >= 0) {
            String line = text.substring(start, end);
            // A line that starts in another font gets its "#n" so it can be drawn alone.
            lines.addElement(startFont == firstFont ? line : "#" + startFont + line);
            start = next;
            startFont = font;
            space = -1;
            width = 0;
            // Setting index to next - 1 makes the loop's ++ resume at next, with the width counted
            // from zero.
            index = next - 1;
         }
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
