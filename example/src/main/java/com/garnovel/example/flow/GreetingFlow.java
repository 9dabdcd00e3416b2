package com.garnovel.example.flow;

import com.garnovel.common.bpe.AsyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/**
 * Answers after a short pause without holding a thread.
 */
@Flow("greeting.make")
public class GreetingFlow extends AsyncFlow {
    @Override
    public void entry() {
        sleep(() -> reply(res("message", "hello " + req.s("name"))), 10);
    }
}
