package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.AsyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/** Answers after sleeping sleepMs (default 10) without holding a thread. */
@Flow("test.greet")
public class GreetFlow extends AsyncFlow {
    @Override
    public void entry() {
        sleep(() -> reply(res("message", "hello " + req.s("name"))), req.i("sleepMs", 10));
    }
}
