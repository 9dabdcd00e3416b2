package com.garnovel.example;

import com.garnovel.common.cfgservice.CfgListener;
import com.garnovel.common.cfgservice.ErrorMsgs;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The example's config files, loaded by the library's CfgService from the config service
 * (envconfig.cfgservice.*): greetingChanged gets greeting-*.yaml, errorMsgChanged error_msg-*.yaml,
 * at start and on every change (e.g. after curl 127.0.0.1:9600/cmd?cmd=loadcfg).
 */
@Component
public class ExampleConfig implements CfgListener {
    private static final Logger log = LoggerFactory.getLogger(ExampleConfig.class);

    public static class Greeting {
        public String lang;
        public String text;
    }

    private volatile List<Greeting> greetings = List.of();
    private volatile ErrorMsgs errorMsgs = new ErrorMsgs(List.of());

    public void greetingChanged(List<Greeting> rows) {
        greetings = rows;
        for (Greeting g : rows) {
            log.info("greeting loaded: lang={}, text={}", g.lang, g.text);
        }
    }

    public void errorMsgChanged(ErrorMsgs msgs) {
        errorMsgs = msgs;
        log.info("error messages loaded: -100 -> {}", msgs.getErrorMsg(-100, "(none)"));
    }

    public List<Greeting> greetings() {
        return greetings;
    }

    public String errorMsg(int retCode, String retMsg) {
        return errorMsgs.getErrorMsg(retCode, retMsg);
    }
}
