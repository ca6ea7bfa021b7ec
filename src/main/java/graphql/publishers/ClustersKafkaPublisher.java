/*
 * Turns periodic polling of CloudService into a Flowable of Kafka cluster data for one auth token.
 * Each timer tick runs a fresh query, and consecutive equal results are suppressed so subscribers
 * see only changes.
 */
package graphql.publishers;

import graphql.model.entities.ClustersKafka;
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
public class ClustersKafkaPublisher {

    @Autowired
    private CloudService cloudService;

    /**
     * Cold timer: each subscription gets its own, which fires immediately and then every five
     * seconds.
     */
    private Observable<Long> clustersObservable = Observable.interval(0, 5, TimeUnit.SECONDS);

    private Single<ClustersKafka> sendClustersRequest(@Nullable String authToken) {
        // fromCallable defers the query until each tick, and an exception it throws ends the whole
        // stream with an error.
        return Single.fromCallable(() -> cloudService.clustersKafkaQuery(authToken));
    }

    public Flowable<ClustersKafka> getPublisher(@Nullable String authToken) {
        return clustersObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .flatMapSingle(t -> sendClustersRequest(authToken))
            .distinctUntilChanged();
    }
}
