package www.manzuo.com.mine.domain;

/**
 * Result of cancelling a deal: the result code and the new balance.
 */
public class CancelDealResult extends DealResult {

}
