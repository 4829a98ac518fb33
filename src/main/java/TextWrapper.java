/*
 * Wraps a string into lines that fit a pixel width in a given font, and draws outlined text. Each
 * line is packed into one int as start << 14 plus length, so the length uses the low 14 bits.
 * wrapLines returns the line count at index 0 followed by the packed lines, and getLine unpacks
 * one. findLineBreak skips leading spaces and one newline, then grows a candidate line until it no
 * longer fits or meets a newline.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{


  public static int[] wrapLines(Font font, String text, int width)
  {
    int[] lines = new int[1];
    int linesSize = 0;
    int currentLine = 0;

    if (fitsOnOneLine(font,text,width))
    {
      return new int[] {1, 0 + text.length()};
    }

    int pos = 0;

    int value;
    while ((value = findLineBreak(font,text,width,pos))!=-1)
    {
      currentLine++;
      if (currentLine > linesSize)
      {
        // Grows the array by ten slots whenever it fills, keeping index 0 for the count.
        int[] temp = new int[linesSize+1+10];

        for (int i=1;i<=linesSize;i++)
        {
          temp[i] = lines[i];
        }

        lines = temp;
        linesSize+=10;
      }

      lines[currentLine] = value;
      pos = (value>>14) + (value & 0x3FFF);
    }

    lines[0] = currentLine;

    return lines;
  }

  /**
   * Returns an empty string for a null array, a line number past the count, or a zero-length line.
   */
  public static String getLine(String text,int[] lines,int line)
  {
    if (lines==null)
    {
      return "";
    }

    if (lines[0] < line)
    {
      return "";
    }

    int len = lines[line] & 0x3FFF;

    if (len==0)
    {
      return "";
    }

    int start = lines[line]>>14;

    return text.substring(start, start + len);
  }

  private static boolean fitsOnOneLine(Font font,String text,int width)
  {
    if (font.stringWidth(text)<=width && text.indexOf('\n')==-1)
    {
      return true;
    }

    return false;
  }

  private static int findLineBreak(Font font,String text,int width,int pos)
  {
    int len = text.length();

    boolean found = false;
    boolean nlCounted = false;

    while (found==false && pos<len)
    {
      switch (text.charAt(pos))
      {

        case ' ':
        {
          pos++;
          continue;
        }

        case '\n':
        {
          // A second newline in a row yields an empty line at that position; the next call then
          // skips it as its first newline.
          if (nlCounted)
          {
            found = true;
          }
          else
          {
            nlCounted = true;
            pos++;
          }
          continue;
        }

        default:
        {
          found = true;
          continue;
        }
      }

    }

    if (pos >= len)
    {
      return -1;
    }

    if (text.charAt(pos)=='\n')
    {
      return (pos<<14) + 0;
    }

    int currentLen = 2;
    int lastLineBreak = -1;
    found = true;

    while (found && pos+currentLen<=len && font.substringWidth(text,pos,currentLen)<=width)
    {
      switch (text.charAt(pos+currentLen-1))
      {
        case ' ':
        {
          currentLen++;
          lastLineBreak = currentLen;
          break;
        }

        case '\n':
        {
          found = false;
          lastLineBreak = currentLen;
          break;
        }

        default:
        {
          currentLen++;
          continue;
        }
      }
    }

    // Example: for text 'ab cd' at a width that fits 'ab c' but not 'ab cd', the scan stops at
    // length 5, cuts back to 3 after the space and trims to 2, returning 'ab'. The next call skips
    // the space and returns start 3 with length 2, giving 'cd'.
    if (found==true && pos + currentLen<=len && lastLineBreak!=-1)
    {
      currentLen = lastLineBreak - 1;
    }
    else
    {
      currentLen -= 1;
    }

    while (text.charAt(pos + currentLen - 1)==' ')
    {
      currentLen--;
    }

    return (pos<<14) + currentLen;
  }

  public static void drawOutlinedText(Graphics g,Font font,String s,int x,int y,int anchor,int insideColor,int outlineColor)
  {
    g.setFont(font);
    g.setColor(outlineColor);
    g.drawString(s, x - 1, y - 1, anchor);
    g.drawString(s, x + 1, y + 1, anchor);
    g.drawString(s, x - 1, y + 1, anchor);
    g.drawString(s, x + 1, y - 1, anchor);
    g.setColor(insideColor);
    g.drawString(s, x, y, anchor);
  }

}
