/*
 * Stand-in for the host program's store (the host can't be had here): it only keeps the open
 * repository and tells its listeners when one opens or closes.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public class MTStore {

    private final List<MTRepositoryStateListener> listeners = new CopyOnWriteArrayList<>();
    private final MTWorkspaceHeader workspace = new MTWorkspaceHeader();
    private volatile MTRepositoryHeader currentRepository;

    public MTRepositoryHeader getCurrentRepository() {
        return currentRepository;
    }

    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        listeners.add(listener);
    }

    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The host's side: the repository becomes the current one.
     */
    public void openRepository(MTRepositoryHeader repository) {
        currentRepository = repository;
        for (MTRepositoryStateListener listener : listeners) {
            listener.repositoryOpened(repository, workspace);
        }
    }

    /**
     * The host's side: listeners are told before no repository is current.
     */
    public void closeRepository() {
        for (MTRepositoryStateListener listener : listeners) {
            listener.repositoryClosing(currentRepository, workspace);
        }
        currentRepository = null;
    }
}
