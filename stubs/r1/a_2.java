/*
 * Replacement for the type-capture class of a library the app was built with
 * (an obfuscated class): an anonymous subclass new a_2<Foo<Bar>>() {} captures
 * Foo<Bar>, and getType() hands it to Gson.
 */
package r1;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {

    private final Type type;

    protected a_2() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("Type argument missing: create it as new a_2<T>() {}");
        }
        Type argument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        type = TypeToken.get(argument).getType();
    }

    public Type getType() {
        return type;
    }
}
