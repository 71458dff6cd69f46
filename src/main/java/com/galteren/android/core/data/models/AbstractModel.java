/*
 * Holds the int id that every stored model shares, and ties equality and hashing to the exact
 * runtime class plus that id.
 */
package com.galteren.android.core.data.models;

/**
 * Base of every model. The id is the server's id and the primary key in ReflectionDB; two models
 * of the same class with the same id are equal.
 */
public abstract class AbstractModel {

    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractModel) o).id == id;
    }

    @Override
    public int hashCode() {
        // Mixing in the class keeps, say, Course 5 and Unit 5 apart.
        return getClass().hashCode() * 31 + id;
    }
}
