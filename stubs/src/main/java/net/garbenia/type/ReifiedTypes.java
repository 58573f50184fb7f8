// Stand-in for the maker's net.garbenia.type library, which can't be had: only what this project calls.
package net.garbenia.type;

public final class ReifiedTypes {
    public static final ReifiedType<java.util.UUID> UUID = new ReifiedType<>(java.util.UUID.class);
    public static final ReifiedType<Object> OBJECT = new ReifiedType<>(Object.class);

    private ReifiedTypes() {
    }
}
