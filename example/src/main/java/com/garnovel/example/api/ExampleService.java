package com.garnovel.example.api;

/**
 * The example's krpc service: ids follow the krpc stand-in's convention.
 */
public interface ExampleService {
    int serviceId = 100;

    int echoMsgId = 1;

    EchoRes echo(EchoReq req);
}
