/*
 * A deferred step that TaskHost.dispatchOperation runs with a DataRequest.
 */
package shared;

import data.DataRequest;

public interface PendingOperation {
    void perform(DataRequest request);
}
