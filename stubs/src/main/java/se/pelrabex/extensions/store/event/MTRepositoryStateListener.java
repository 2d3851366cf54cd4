/*
 * Stand-in for the host program's repository listener (the host can't be had here).
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public interface MTRepositoryStateListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
