/*
 * Holds optional style and plane settings and copies them onto an OME Shape in one call. Style
 * fields left null are skipped, so the shape keeps what it already had. The three plane indices
 * are always written, falling back to 0. Fill rule and font family start non-null, so they are
 * applied unless explicitly cleared.
 */
package com.jallaro.roi_converter.ome;

import ome.units.quantity.Length;
import ome.xml.model.Shape;
import ome.xml.model.enums.FillRule;
import ome.xml.model.enums.FontFamily;
import ome.xml.model.enums.FontStyle;
import ome.xml.model.primitives.Color;
import ome.xml.model.primitives.NonNegativeInteger;

public class OMEShapeProperties {
    private Color fillColor = null;
    /**
     * NONZERO is written onto every shape unless setFillRule(null) is called first.
     */
    private FillRule fillRule = FillRule.NONZERO;
    /**
     * Likewise SANSSERIF is applied unless cleared.
     */
    private FontFamily fontFamily = FontFamily.SANSSERIF;
    private Length fontSize = null;
    private FontStyle fontStyle = null;
    private String text = null;
    private Length strokeWidth = null;
    private String strokeDashArray = null;
    private Color strokeColor = null;
    /**
     * Null here does not mean untouched: applySettingsToShape writes index 0 instead.
     */
    private NonNegativeInteger theC = null;
    private NonNegativeInteger theT = null;
    private NonNegativeInteger theZ = null;

    /**
     * Overwrites only what it sets. A fill color set on the shape earlier survives when fillColor
     * is null, but any plane index set earlier is replaced, by 0 if the matching field is null.
     * Calling it again after changing fields updates the shape again.
     */
    public void applySettingsToShape(Shape shape) {
        if (fillColor != null) {
            shape.setFillColor(fillColor);
        }
        if (fillRule != null) {
            shape.setFillRule(fillRule);
        }
        if (fontFamily != null) {
            shape.setFontFamily(fontFamily);
        }
        if (fontSize != null) {
            shape.setFontSize(fontSize);
        }
        if (fontStyle != null) {
            shape.setFontStyle(fontStyle);
        }
        if (text != null) {
            shape.setText(text);
        }
        if (strokeWidth != null) {
            shape.setStrokeWidth(strokeWidth);
        }
        if (strokeDashArray != null) {
            shape.setStrokeDashArray(strokeDashArray);
        }
        if (strokeColor != null) {
            shape.setStrokeColor(strokeColor);
        }
        // With only theZ set to 3, the shape ends up with C 0, T 0 and Z 3.
        if (theC != null) {
            shape.setTheC(theC);
        } else {
            shape.setTheC(new NonNegativeInteger(0));
        }

        if (theT != null) {
            shape.setTheT(theT);
        } else {
            shape.setTheT(new NonNegativeInteger(0));
        }

        if (theZ != null) {
            shape.setTheZ(theZ);
        } else {
            shape.setTheZ(new NonNegativeInteger(0));
        }
    }

    public NonNegativeInteger getTheC() {
        return theC;
    }

    /**
     * Passing null restores the 0 fallback on the next applySettingsToShape.
     */
    public void setTheC(NonNegativeInteger theC) {
        this.theC = theC;
    }

    public NonNegativeInteger getTheT() {
        return theT;
    }

    public void setTheT(NonNegativeInteger theT) {
        this.theT = theT;
    }

    public NonNegativeInteger getTheZ() {
        return theZ;
    }

    public void setTheZ(NonNegativeInteger theZ) {
        this.theZ = theZ;
    }

    public Color getFillColor() {
        return this.fillColor;
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    public FillRule getFillRule() {
        return this.fillRule;
    }

    /**
     * Null stops applySettingsToShape from writing a fill rule at all.
     */
    public void setFillRule(FillRule fillRule) {
        this.fillRule = fillRule;
    }

    public FontFamily getFontFamily() {
        return this.fontFamily;
    }

    public void setFontFamily(FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public Length getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(Length fontSize) {
        this.fontSize = fontSize;
    }

    public FontStyle getFontStyle() {
        return this.fontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Length getStrokeWidth() {
        return this.strokeWidth;
    }

    public void setStrokeWidth(Length strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getStrokeDashArray() {
        return this.strokeDashArray;
    }

    public void setStrokeDashArray(String dashArray) {
        this.strokeDashArray = dashArray;
    }

    public Color getStrokeColor() {
        return this.strokeColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

}
