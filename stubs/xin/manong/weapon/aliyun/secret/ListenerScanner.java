package xin.manong.weapon.aliyun.secret;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the maker's weapon library ListenerScanner, which registers
 * secret-change listeners with Aliyun's secret service, a cloud service not to be
 * had here: it only logs that and does nothing more.
 */
public class ListenerScanner {

    private static final Logger logger = LoggerFactory.getLogger(ListenerScanner.class);

    public static void scanRegister() {
        logger.info("Aliyun secret service is not available, no secret listener is registered");
    }
}
