// A menu entry: a command with a label, an option (a heading and a value
// that left/right change) or one line of text.
public final class Item {

   // 0: an entry that can be highlighted, 1: a line of text
   int type;
   // the label: the literal text, or entry id of table (Device.strings when table is null)
   String text;
   int id;
   String[] table;
   // option: string ids of the value labels; id 0 stands for the name of language `value`
   int[] values;
   short value;
   // horizontal slide of the value label after a change; it eases back to 0
   int offset;
   // tag set by the caller
   byte index;
   // option: string id of the heading, -1 for other entries
   int headingId = -1;
   // option: font of the heading
   int style;
   // option: step of one left/right press
   int step = 1;
   // font of the label
   int font = 3;
   // the panel that activating this entry opens
   TextWrapper target;

   Item(int type, int[] values) {
      this.type = type;
      this.values = values;
   }

   Item(int type, int stringId) {
      this.type = type;
      this.id = stringId;
   }

   Item(int type, String text) {
      this.type = type;
      this.text = text;
   }

   final String label() {
      if(this.text != null) {
         return this.text;
      }

      // For a table entry, id must be in range of its table.
      return (this.table != null ? this.table : Device.strings)[this.id];
   }

   final String valueLabel() {
      int labelId = this.values[this.value];
      // Label id 0 shows language name number value, so a language option needs one label id per
      // language.
      return labelId != 0 ? Device.strings[labelId] : Device.localeNames[this.value];
   }

   // Steps the option value by direction (-1 or 1), wrapping at the ends.
   final void change(int direction) {
      int length = this.values.length;
      // The double modulo keeps negative results in range. For example, length 3, value 0,
      // direction −1 gives (−1 % 3 + 3) % 3 = 2.
      this.value = (short)(((this.value + direction * this.step) % length + length) % length);
      // The new value starts 8 px to the side of the press and slides back in paint().
      this.offset = 8 * direction;
   }

   // Draws the entry centred on x = 0 (the panel's centre), starting at y.
   public final void paint(ScreenPainter painter, int y) {
      if(this.type == 0) {
         // The 3 px top padding here and 3 px at the bottom make up the 6 that getHeight adds for
         // type 0.
         y += 3;
      }

      if(this.values == null) {
         Text.drawText(this.font, this.label(), 0, y, 17);
         return;
      }

      Text.drawText(this.style, Device.strings[this.headingId], 0, y, 17);
      y += Text.fontHeight(this.style) + 3;
      String label = this.valueLabel();
      Text.drawText(this.font, label, this.offset, y, 17);
      // Each draw keeps two thirds of the offset: 8, 5, 3, 2, 1, 0.
      this.offset = this.offset * 2 / 3;
      if(Device.images[5] != null) {
         int arrowX = Text.stringWidth(this.font, label) / 2 + 4;
         GameScreen.drawSideEdge(-arrowX, y, 0, 24);
         GameScreen.drawSideEdge(arrowX, y, 1, 20);
      }
   }

   public final int getWidth() {
      if(this.values == null) {
         return Text.stringWidth(this.font, this.label());
      }

      // An option needs a headingId of 0 or more. The 8 px and the sprite width leave room for the
      // arrows at ±(width / 2 + 4).
      return Math.max(Text.stringWidth(this.style, Device.strings[this.headingId]), Text.stringWidth(this.font, this.valueLabel()) + 8 + Device.spriteWidth(5));
   }

   public final int getHeight() {
      // An option adds its heading line and a 3 px gap.
      int height = Text.fontHeight(this.font) + (this.type == 0 ? 6 : 1);
      if(this.values != null) {
         height += Text.fontHeight(this.style) + 3;
      }

      return height;
   }
}
