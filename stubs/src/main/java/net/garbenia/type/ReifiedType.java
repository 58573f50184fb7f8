// Stand-in for the maker's net.garbenia.type library, which can't be had: only what this project calls.
package net.garbenia.type;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * A full generic type kept at run time. Two reified types are equal when their type names are, so
 * equality survives serialization.
 */
public final class ReifiedType<T> implements ReifiedTypeLike<T>, Serializable {
    private final String typeName;

    ReifiedType(Type type) {
        this.typeName = type.getTypeName();
    }

    @Override
    public ReifiedType<T> getReifiedType() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReifiedType<?> that && this.typeName.equals(that.typeName);
    }

    @Override
    public int hashCode() {
        return this.typeName.hashCode();
    }

    @Override
    public String toString() {
        return this.typeName;
    }
}
