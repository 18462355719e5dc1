package com.brinenix.hf.cet.net.convert;

import com.google.gson.Gson;
import com.brinenix.hf.cet.net.json.MResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Answers MResponse (raw or parameterised) through MTypeResponseBodyConverter; any other type
 * returns null, so the Scalars and Gson factories handle it.
 */
public class MTypeConverterFactory extends Converter.Factory {

    private final Gson gson;

    public static MTypeConverterFactory create() {
        // A Gson with default settings.
        return new MTypeConverterFactory(new Gson());
    }

    private MTypeConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // getRawType drops type arguments, so MResponse<Foo> and a raw MResponse both match here.
        if (getRawType(type) != MResponse.class) {
            return null;
        }
        return new MTypeResponseBodyConverter<>(gson);
    }
}
