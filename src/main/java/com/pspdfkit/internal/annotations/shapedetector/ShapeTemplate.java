/*
 * Maps string template identifiers to enum constants, and each constant holds its own identifier.
 */
package com.pspdfkit.internal.annotations.shapedetector;

import androidx.annotation.NonNull;

public enum ShapeTemplate {
    RECTANGLE("PSPDFShapeTemplateIdentifierRectangle"),
    CIRCLE("PSPDFShapeTemplateIdentifierCircle"),
    LINE("PSPDFShapeTemplateIdentifierLine"),
    LINE_ARROW_START("PSPDFShapeTemplateIdentifierLineArrowStart"),
    LINE_ARROW_END("PSPDFShapeTemplateIdentifierLineArrowEnd"),
    CURVE("PSPDFShapeTemplateIdentifierCurve"),
    NO_TEMPLATE("");

    @NonNull private final String templateId;

    ShapeTemplate(@NonNull String templateId) {
        this.templateId = templateId;
    }

    @NonNull
    public static ShapeTemplate fromIdentifier(@NonNull String identifier) {
        // Scans values() in declaration order and returns the first constant whose identifier
        // equals the argument. An identifier that matches none falls back to NO_TEMPLATE, so the
        // result is never null.
        for (final ShapeTemplate template : ShapeTemplate.values()) {
            if (template.templateId.equals(identifier)) {
                return template;
            }
        }
        return ShapeTemplate.NO_TEMPLATE;
    }
}
