/*
 * Holds a favourite's tag and makes equality and hashing depend on the tag alone. Two beans with
 * the same tag therefore count as one in lists and hash sets.
 */
package com.velmetec.videotrans.ui.bean;

import java.util.Objects;

/**
 * A favourite shortcut of the home screen, known by its tag ("1".."15"); saved as JSON.
 */
public class FavoriteBean {

    private String tag;

    public FavoriteBean() {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FavoriteBean)) return false;
        // Objects.equals lets two beans whose tags are both null compare equal.
        return Objects.equals(tag, ((FavoriteBean) o).tag);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal tags give equal hashes, and a null tag hashes to 0.
        return Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return "FavoriteBean{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
