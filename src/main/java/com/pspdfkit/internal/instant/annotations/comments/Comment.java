/*
 * Holds one comment's id, author name, text and creation and update times, copied field by field
 * from a NativeComment when it is built, with final fields and getters that return those stored
 * values.
 */
package com.pspdfkit.internal.instant.annotations.comments;

import com.pspdfkit.instant.internal.jni.NativeComment;
import com.pspdfkit.internal.utilities.Preconditions;

import java.util.Date;

public class Comment {
    private final String authorName;
    private final String content;
    private final Date createdAt;
    private final String id;
    private final Date updatedAt;

    /**
     * A null native comment is rejected before any getter runs, and each field is read once here,
     * so later getter calls never go back to the native object.
     */
    public Comment(NativeComment nativeComment) {
        Preconditions.requireArgumentNotNull(nativeComment, "nativeComment");
        this.id = nativeComment.getId();
        this.authorName = nativeComment.getAuthorName();
        this.content = nativeComment.getContent();
        this.createdAt = nativeComment.getCreatedAt();
        this.updatedAt = nativeComment.getUpdatedAt();
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public String getId() {
        return this.id;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public String getContent() {
        return this.content;
    }
}
