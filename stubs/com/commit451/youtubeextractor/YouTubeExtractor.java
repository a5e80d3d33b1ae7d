// Working replacement of the video-link library, written from MainActivity's calls: it asks a
// video-info server, set by the system property youtubeextractor.url, for a video's streams.
// GET <server>/<videoId> answers plain text, one stream a line, <quality>=<url>; an answer that is
// not a success has no result. Callbacks arrive on the main thread.
package com.commit451.youtubeextractor;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class YouTubeExtractor {

    interface InfoService {
        @GET("{videoId}")
        Call<YouTubeExtractionResult> info(@Path("videoId") String videoId);
    }

    private final InfoService service;

    private YouTubeExtractor(InfoService service) {
        this.service = service;
    }

    public static YouTubeExtractor create() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("youtubeextractor.url", "http://localhost:8080/"))
                .callbackExecutor(mainThread::post)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return body -> new YouTubeExtractionResult(body.string());
                    }
                })
                .build();
        return new YouTubeExtractor(retrofit.create(InfoService.class));
    }

    public Call<YouTubeExtractionResult> extract(String videoId) {
        return service.info(videoId);
    }
}
