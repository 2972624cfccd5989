/*
 * Immutable holder of one web category id, with a toString such as "Category{12}" for logs.
 */
package net.quaritor.mobicontrol.shield.webfilter;

/**
 * A Secure-Web web category, by its id.
 */
public class Category {

    private final int id;

    public Category(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Category{" + id + "}";
    }
}
