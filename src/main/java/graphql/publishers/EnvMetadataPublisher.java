/*
 * Polls CloudService for environment metadata every five seconds and exposes the results as a
 * Flowable. A result is emitted only when it differs from the previous one, as judged by the
 * generated equals of EnvMetadata.
 */
package graphql.publishers;

import graphql.model.entities.EnvMetadata;
import graphql.service.CloudService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class EnvMetadataPublisher {

    @Autowired
    private CloudService cloudService;

    /**
     * Every subscriber starts its own timer, ticking at zero delay and then every five seconds.
     */
    private Observable<Long> envMetadataObservable = Observable.interval(0, 5, TimeUnit.SECONDS);

    private Single<EnvMetadata> sendEnvMetadataRequest() {
        return Single.fromCallable(() -> cloudService.envMetadataQuery());
    }

    public Flowable<EnvMetadata> getPublisher() {
        return envMetadataObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .flatMapSingle(t -> sendEnvMetadataRequest())
            .distinctUntilChanged();
    }
}
