/*
 * Stand-in: the board service's client handler, as an asset-specific client jar would give it to
 * a program. See the README, section "Stand-ins".
 */
package standin.board.impl;

import com.fenvolio.dm.client.api.impl.service.CallbackClientServiceHandlerImpl;
import standin.board.BoardListener;
import standin.board.BoardService;

/**
 * The handler that ServiceSessionImpl.getService(BoardService.class) loads.
 */
public class BoardServiceHandler extends CallbackClientServiceHandlerImpl {

    protected Class getServiceClass() {
        return BoardService.class;
    }

    protected Class getListenerClass() {
        return BoardListener.class;
    }
}
