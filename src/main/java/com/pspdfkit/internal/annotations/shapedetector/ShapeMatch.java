/*
 * Immutable result that pairs a recognized shape template with a count. The string constructor
 * resolves the identifier through ShapeTemplate.fromIdentifier, so an unknown identifier yields
 * NO_TEMPLATE.
 */
package com.pspdfkit.internal.annotations.shapedetector;

import androidx.annotation.NonNull;

public final class ShapeMatch {
    @NonNull private final ShapeTemplate template;
    private final int count;

    ShapeMatch(@NonNull String templateId, int count) {
        this(ShapeTemplate.fromIdentifier(templateId), count);
    }

    ShapeMatch(@NonNull ShapeTemplate template, int count) {
        this.template = template;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @NonNull
    public ShapeTemplate getTemplate() {
        return template;
    }
}
