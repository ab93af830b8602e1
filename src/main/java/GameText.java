import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text engine on the system fonts: '~' separates lines, drawing is clipped to the text area, and
 * string tables are UTF-8 resources with one string per line.
 */
public final class GameText
{

    private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Shared by every caller. A font set for one piece of text stays set until the next setFont.
     */
    private static Font font = plainFont;
    private static int color;
    private static int clipX;
    private static int clipY;
    /**
     * 32767 leaves text effectively unclipped until setTextArea or resetText runs.
     */
    private static int clipWidth = 32767;
    private static int clipHeight = 32767;
    /**
     * Filled by loadStrings and never cleared, so each table is read once per run.
     */
    private static Hashtable tables = new Hashtable();

    public static void setFont(String name)
    {
        // Any other name, null included, selects the plain font.
        font = "bold".equals(name) ? boldFont : plainFont;
    }

    public static void prepare(String name)
    {
        // System fonts need no loading.
    }

    /**
     * Resets the text area to the whole screen. The font stays as it is.
     */
    public static void resetText()
    {
        setTextArea(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    public static void setTextArea(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public static void setColor(int rgb)
    {
        color = rgb;
    }

    public static int stringWidth(String text)
    {
        String[] lines = split(text, '~');
        int width = 0;
        for(int i = 0; i < lines.length; i++)
        {
            // Multi-line text is as wide as its widest line.
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        return width;
    }

    public static int charWidth(char c)
    {
        return font.charWidth(c);
    }

    public static int lineHeight()
    {
        return font.getHeight();
    }

    public static int lineHeight(String text)
    {
        // Every string has at least one line, so an empty string still counts one line height.
        return split(text, '~').length * font.getHeight();
    }

    /**
     * Keeps the '~' breaks and breaks longer lines at the last space that fits. A word wider than
     * maxWidth stays whole on its own line.
     */
    public static String wrapText(String text, int maxWidth)
    {
        String[] lines = split(text, '~');
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            int start = 0;
            if(i > 0)
            {
                result.append('~');
            }
            while(font.substringWidth(line, start, line.length() - start) > maxWidth)
            {
                // No space after start means the rest is one word. It stays whole even when too
                // wide.
                int cut = line.indexOf(' ', start);
                if(cut < 0)
                {
                    break;
                }
                // Walks to the last space whose prefix still fits. If even the first space does
                // not fit, cut stays there, so the too-wide word gets a line of its own.
                for(int space = cut; space >= 0 && font.substringWidth(line, start, space - start) <= maxWidth; space = line.indexOf(' ', space + 1))
                {
                    cut = space;
                }
                result.append(line.substring(start, cut)).append('~');
                // The space at cut is dropped. Lines never start with that space.
                start = cut + 1;
            }
            result.append(line.substring(start));
        }
        return result.toString();
    }

    /**
     * Anchor bits (anchor & 0xFF): TOP, VCENTER or BOTTOM place the whole text, LEFT, HCENTER or
     * RIGHT each line. The graphics clip is restored afterwards.
     */
    public static void drawText(Graphics g, int x, int y, int anchor, String text)
    {
        int align = anchor & 0xFF;
        String[] lines = split(text, '~');
        int height = font.getHeight();
        if((align & Graphics.BOTTOM) != 0)
        {
            y -= lines.length * height;
        } else
        if((align & Graphics.VCENTER) != 0)
        {
            // Half the block height. For 3 lines of 12 pixels, y moves up by 18.
            y -= lines.length * height / 2;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // Replaces the caller's clip instead of intersecting it, so text may draw outside it
        // within the text area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setFont(font);
        g.setColor(color);
        for(int i = 0; i < lines.length; i++)
        {
            int lineX = x;
            if((align & Graphics.HCENTER) != 0)
            {
                lineX -= font.stringWidth(lines[i]) / 2;
            } else
            if((align & Graphics.RIGHT) != 0)
            {
                lineX -= font.stringWidth(lines[i]);
            }
            // Alignment has already been applied to lineX and y, so every line is drawn TOP |
            // LEFT.
            g.drawString(lines[i], lineX, y + i * height, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    public static String getText(int table, int id)
    {
        // The table number is used as the resource name, so table 0 reads "/0". An id past the end
        // throws ArrayIndexOutOfBoundsException.
        return loadStrings(String.valueOf(table))[id];
    }

    /**
     * Splits at every separator; empty fields are kept, so "a;;b;" gives 4 fields.
     */
    public static String[] split(String text, char separator)
    {
        Vector fields = new Vector();
        int start = 0;
        for(int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1)
        {
            fields.addElement(text.substring(start, end));
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Returns the string table in resource "/" + name, read once and kept.
     */
    public static String[] loadStrings(String name)
    {
        String[] table = (String[])tables.get(name);
        if(table == null)
        {
            try
            {
                InputStream in = GameText.class.getResourceAsStream("/" + name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // read returns -1 at end of stream, which ends the loop.
                for(int count; (count = in.read(buffer)) > 0;)
                {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                String text = new String(bytes.toByteArray(), "UTF-8");
                // The final newline ends the last line and starts no empty string.
                if(text.endsWith("\n"))
                {
                    // Only "\n" is removed, so lines of a CRLF file keep a trailing "\r".
                    text = text.substring(0, text.length() - 1);
                }
                table = split(text, '\n');
            }
            catch(IOException e)
            {
                // Rethrown unchecked, so callers of getText need no throws clause.
                throw new RuntimeException(e.toString());
            }
            // Stored only after a successful read, so a failed load is tried again on the next
            // call.
            tables.put(name, table);
        }
        return table;
    }
}
