/*
 * Wraps an Android Paint set up from integer face, style and size codes, and caches instances in a
 * static map keyed by face | style | size, so getFont hands back the same object for a repeated
 * request. The constructor applies face, then style, then size; style builds its typeface from the
 * one face set, so that order matters. The measuring and metric methods fill reused per-instance
 * Rect and FontMetricsInt objects instead of allocating. toString builds its text once and keeps
 * it.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public final class TextFont
{

    /**
     * Shared by getFont and getDefault; the key is the OR of the three codes.
     */
    private static IntObjectMap cache = new IntObjectMap(5);

    private Paint paint;

    private Rect bounds;

    private Paint.FontMetricsInt fontMetrics;

    private char[] charBuffer;

    /**
     * Filled on the first toString call and returned unchanged afterwards.
     */
    private String description;

    private int size;

    private int face;

    private int style;

    private TextFont(int face, int style, int size)
    {
        this.paint = new Paint();
        // setFace has to come before setStyle, because setStyle derives its typeface from the one
        // set here.
        setFace(face);
        setStyle(style);
        setSize(size);
        this.face = face;
        this.style = style;
        this.size = size;

        this.fontMetrics = new Paint.FontMetricsInt();
        this.bounds = new Rect();
        this.charBuffer = new char[1];

        AppHost.attachTarget(this);
    }

    public static TextFont getFont(int face, int style, int size)
    {
        // The known codes use separate bits (faces 32 and 64, style bits 1, 2 and 4, sizes 8 and
        // 16), so different known combinations give different keys. Example: face 64, style 1,
        // size 16 gives 81.
        int key = face | style | size;
        TextFont entry = (TextFont) cache.get(key);

        if(entry == null)
        {
            // An unknown face throws in the constructor, so nothing is cached for it.
            entry = new TextFont(face, style, size);
            cache.put(key, entry);
        }

        return entry;
    }

    public static TextFont getDefault()
    {
        // Key 0 is the same key getFont(0, 0, 0) uses, so both return the same cached object.
        TextFont entry = (TextFont) cache.get(0);

        if(entry == null)
        {
            entry = new TextFont(0, 0, 0);
            cache.put(0, entry);
        }

        return entry;
    }

    private void setFace(int face)
    {
        switch(face)
        {
        case 0:
            paint.setTypeface(Typeface.SERIF);
            break;

        case 32:
            paint.setTypeface(Typeface.MONOSPACE);
            break;

        case 64:
            paint.setTypeface(Typeface.SANS_SERIF);
            break;

        default:
            // Only 0, 32 and 64 are accepted; any other face value fails here.
            throw new IllegalArgumentException("Font face is not a known type");
        }
    }

    private void setStyle(int style)
    {
        // Bit 4 only adds underline, while bits 1 and 2 pick bold, italic or both. Example: style
        // 5 gives bold and underlined; style 4 alone keeps the typeface from setFace.
        if(style == 0)
        {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
        } else
        {
            if((style & 0x4) == 0x4)
            {
                paint.setUnderlineText(true);
            }

            boolean bold = (style & 0x1) == 0x1;
            boolean italic = (style & 0x2) == 0x2;

            if(bold && italic)
            {
                paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD_ITALIC));
            } else if(bold)
            {
                paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
            } else if(italic)
            {
                paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.ITALIC));
            }
        }
    }

    private String styleName(int style)
    {
        String name = null;

        // Only the single values 1, 2 and 4 get their own name; combined styles such as 3 fall to
        // STYLE_PLAIN.
        switch(style)
        {
        case 1:
        {
            name = "STYLE_BOLD";
        }
            break;

        case 2:
        {
            name = "STYLE_ITALIC";
        }
            break;

        case 4:
        {
            name = "STYLE_UNDERLINED";
        }
            break;

        default:
        {
            name = "STYLE_PLAIN";
        }
            break;
        }

        return name;
    }

    private String sizeName(int sizeKey)
    {
        String sizeLabel;
        switch(sizeKey)
        {
        case 0:
            sizeLabel = "SIZE_MEDIUM";
            break;
        case 16:
            sizeLabel = "SIZE_LARGE";
            break;
        default:
            sizeLabel = "SIZE_SMALL";
            break;
        }

        return sizeLabel;
    }

    private String faceName(int faceKey)
    {
        String faceLabel;
        switch(faceKey)
        {
        case 32:
            faceLabel = "FACE_MONOSPACE";
            break;
        case 64:
            faceLabel = "FACE_PROPORTIONAL";
            break;
        default:
            faceLabel = "FACE_SYSTEM";
            break;
        }
        return faceLabel;
    }

    private void setSize(int size)
    {
        // Codes 8, 0 and 16 map to text sizes 12, 16 and 22; any other code leaves the Paint's
        // default size.
        if(size == 8)
        {
            paint.setTextSize(12);
        } else if(size == 0)
        {
            paint.setTextSize(16);
        } else if(size == 16)
        {
            paint.setTextSize(22);
        }
    }

    /**
     * The result is the width of the text bounds rather than its advance.
     */
    public int measureWidth(char[] chars, int start, int length)
    {
        paint.getTextBounds(chars, start, length, bounds);
        return bounds.width();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Matches on face, style and size only, which agrees with hashCode returning the cache
        // key.
        return !(obj == null || !(obj instanceof TextFont) || ((TextFont) obj).face != face
                || ((TextFont) obj).style != style
                || ((TextFont) obj).size != size);
    }

    public int getHeight()
    {
        this.paint.getFontMetricsInt(fontMetrics);
        // Android reports ascent as negative, so subtracting it adds its size. Example: ascent
        // -15, descent 4 and leading 1 give 20.
        return fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;
    }

    protected Paint getPaint()
    {
        return this.paint;
    }

    @Override
    public int hashCode()
    {
        return face | style | size;
    }

    public int getAscent()
    {
        this.paint.getFontMetricsInt(fontMetrics);
        // Negated so the caller gets a positive distance from the baseline to the top.
        return -fontMetrics.ascent;
    }

    @Override
    public String toString()
    {
        if(description == null)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Font.getFont(").append("Font.").append(faceName(face)).append(
                    ", Font.").append(styleName(style)).append(", Font.").append(
                            sizeName(size)).append(")");
            description = buffer.toString();
        }

        return description;
    }

}
