package io.proton.core.bfs;

/**
 * What a backend needs to turn the temporary output of {@link BackendFS#create} into the
 * destination file (commitFile) or to drop it (abortFile). Each backend has its own kind and
 * checks it on commit.
 */
public interface CommitData {
}
