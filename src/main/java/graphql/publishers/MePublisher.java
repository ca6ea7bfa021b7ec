/*
 * Polls CloudService every five seconds with the caller's cookie and streams the resulting Me
 * values as a Flowable, forwarding a value only when it differs from the one before. Each
 * subscription polls on its own, and nothing is shared between subscribers.
 */
package graphql.publishers;

import graphql.model.entities.Me;
import graphql.service.CloudService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MePublisher {

    @Autowired
    private CloudService cloudService;

    private Observable<Long> meObservable = Observable.interval(0, 5, TimeUnit.SECONDS);

    private Single<Me> sendMeRequest(@Nullable String cookie) {
        return Single.fromCallable(() -> cloudService.meQuery(cookie));
    }

    public Flowable<Me> getPublisher(@Nullable String cookie) {
        // BUFFER queues ticks for a slow subscriber instead of dropping them, and an exception
        // from meQuery ends the stream.
        return meObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .flatMapSingle(t -> sendMeRequest(cookie))
            .distinctUntilChanged();
    }
}
