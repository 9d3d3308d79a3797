/*
 * Splits a string into lines and pages that fit a box, measuring characters with the current font,
 * and then draws one page at a time. paginate fills lineStarts with a start index and an inclusive
 * end index for each line, and fills pageStarts with the number of the first line of each page.
 * drawPage reads both tables to cut substrings and centre them. setSize and setFont re-run layout,
 * which paginates any stored text again, so the tables always match the current font and size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
   private String text;
   private int textLength;
   private int width;
   private int height;
   private Font font;
   private int maxLineWidth;
   private int linesPerPage;
   private int pageCount;
   private int offset;
   private int pos;
   private int charsInLine;
   private int lineWidth;
   private int linesInPage;
   private int pageIndex;
   private int lineIndex;
   private int[] pageStarts;
   private int[] lineStarts;

   public TextPager() {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      // Defaults to the medium font and the full 176-by-208 screen; no text is stored yet, so
      // layout only sets the limits.
      this.setSize(176, 208);
   }

   public void clear() {
      this.text = null;
      this.pageStarts = null;
      this.lineStarts = null;
   }

   /**
    * Recomputes the limits and re-paginates any stored text, so a font or size change takes effect
    * on the next draw. drawPage spaces lines 2 pixels apart, so height 144 with a 16-pixel font
    * gives 144 / (16 + 2) = 8 lines per page.
    */
   private void layout() {
      // For example, width 144 allows lines of up to 140 pixels.
      this.maxLineWidth = this.width - 4;
      this.linesPerPage = this.height / (this.font.getHeight() + 2);
      if (this.text != null) {
         this.paginate(this.text);
      }

   }

   /**
    * Ends the current line; markerLength 1 drops the two-character "/n" before the break from the
    * line's end index. When the page has reached linesPerPage lines, the page is also closed and
    * its first-line offset is recorded.
    */
   private void addLine(int markerLength) {
      ++this.linesInPage;
      // Moves pos back before the word being measured, so that the word is scanned again on the
      // new line.
      this.pos -= this.charsInLine;
      this.charsInLine = 0;
      this.lineWidth = 0;
      // Index pairs: entry 2k is the start of line k and entry 2k+1 is its inclusive end.
      this.lineStarts[++this.lineIndex] = this.pos - (markerLength << 1);
      this.lineStarts[++this.lineIndex] = this.pos + 1;
      if (this.linesInPage == this.linesPerPage) {
         ++this.pageCount;
         this.offset += this.linesInPage;
         this.pageStarts[++this.pageIndex] = this.offset;
         this.linesInPage = 0;
      }

   }

   // Splits the text into lines and pages; "/n" starts a new line and "/p" a new page.
   public void paginate(String text) {
      this.text = text;
      this.textLength = text.length();
      this.pageStarts = new int[this.textLength + 1];
      this.lineStarts = new int[this.textLength << 1];
      this.pos = 0;
      this.charsInLine = 0;
      this.lineWidth = 0;
      this.linesInPage = 0;
      this.offset = 0;
      this.pageIndex = 0;
      this.lineIndex = 0;
      this.pageStarts[this.pageIndex] = 0;
      this.lineStarts[this.lineIndex] = 0;
      this.pageCount = 0;

      while(this.pos < this.textLength) {
         String ch = text.substring(this.pos, this.pos + 1);
         // Any single character between "A" and "z" in UTF-16 order counts as part of a word and
         // adds to charsInLine.
         if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
            this.lineWidth += this.font.stringWidth(ch);
            ++this.charsInLine;
            if (this.lineWidth == this.maxLineWidth) {
               if (this.pos != this.textLength - 1 && (text.substring(this.pos + 1, this.pos + 2).compareTo("A") < 0 || text.substring(this.pos + 1, this.pos + 2).compareTo("z") > 0)) {
                  this.addLine(0);
               } else {
                  this.pos -= this.charsInLine;
                  this.charsInLine = 0;
                  this.addLine(0);
               }
            } else if (this.lineWidth > this.maxLineWidth) {
               this.pos -= this.charsInLine;
               this.charsInLine = 0;
               this.addLine(0);
            }

            ++this.pos;
         } else {
            String next;
            // A space at the start of a line is skipped, and the line's start index moves past it.
            if (this.lineWidth == 0 && ch.equals(" ")) {
               this.charsInLine = 0;
               ++this.pos;
               this.lineStarts[this.lineIndex] = this.pos;
            } else if (ch.equals("/")) {
               ++this.pos;
               this.charsInLine = 0;
               if (this.pos < this.textLength) {
                  next = text.substring(this.pos, this.pos + 1);
                  if (next.equals("n")) {
                     // A "/n" at the very end of the text stops the scan at the "/", so no empty
                     // line is opened.
                     if (this.pos == this.textLength - 1) {
                        --this.pos;
                        break;
                     }

                     this.addLine(1);
                  } else if (next.equals("p")) {
                     if (this.pos == this.textLength - 1) {
                        --this.pos;
                        break;
                     }

                     // Like addLine(1), but it always closes the page whatever its line count.
                     ++this.linesInPage;
                     this.pos -= this.charsInLine;
                     this.charsInLine = 0;
                     this.lineWidth = 0;
                     this.lineStarts[++this.lineIndex] = this.pos - 2;
                     this.lineStarts[++this.lineIndex] = this.pos + 1;
                     ++this.pageCount;
                     this.offset += this.linesInPage;
                     this.pageStarts[++this.pageIndex] = this.offset;
                     this.linesInPage = 0;
                  } else {
                     this.lineWidth += this.font.stringWidth(next);
                     if (this.lineWidth >= this.maxLineWidth) {
                        if (this.lineWidth > this.maxLineWidth) {
                           --this.pos;
                        }

                        this.addLine(0);
                     }

                     --this.pos;
                  }

                  ++this.pos;
               }
            } else {
               // A non-word character ends the current word, so a later wrap moves back no further
               // than this character.
               this.charsInLine = 0;
               this.lineWidth += this.font.stringWidth(ch);
               if (this.lineWidth >= this.maxLineWidth) {
                  if (this.lineWidth > this.maxLineWidth) {
                     --this.pos;
                  }

                  this.addLine(0);
               }

               ++this.pos;
            }
         }
      }

      if (this.lineStarts[this.lineIndex] < this.pos - 1) {
         ++this.pageCount;
         this.offset += this.linesInPage + 1;
         this.lineStarts[++this.lineIndex] = this.pos - 1;
         this.pageStarts[++this.pageIndex] = this.offset;
      }

   }

   public void setFont(Font font) {
      this.font = font;
      this.layout();
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      this.layout();
   }

   public int getPageCount() {
      // At least 1, so callers can use the result as a modulus.
      return Math.max(1, this.pageCount);
   }

   public void drawPage(Graphics g, int x, int y, int color, int pageIndex) {
      g.setColor(color);
      g.setFont(this.font);

      // The number of lines on a page is the difference between consecutive pageStarts entries.
      for(int line = 0; line < this.pageStarts[pageIndex + 1] - this.pageStarts[pageIndex]; ++line) {
         String lineText = this.text.substring(this.lineStarts[line + this.pageStarts[pageIndex] << 1], this.lineStarts[(line + this.pageStarts[pageIndex] << 1) + 1] + 1);
         // Anchor 17 is HCENTER|TOP, so x is the centre of the box; y starts at half of the height
         // the lines leave unused, which centres the page vertically.
         g.drawString(lineText, x + (this.width >> 1), y + (this.height - (this.pageStarts[pageIndex + 1] - this.pageStarts[pageIndex]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2), 17);
      }

      // Leaves the clip set to the full screen for the caller.
      g.setClip(0, 0, 176, 208);
   }
}
