package com.garnovel.example.api;

/**
 * The example's krpc service: ids follow the krpc stand-in's convention.
 */
public interface ExampleService {
    int serviceId = 100;

    int echoMsgId = 1;

    EchoRes echo(EchoReq req);

    /** Stores a note in MongoDB and answers it as found there (NoteFlow). */
    int noteMsgId = 2;

    NoteRes note(NoteReq req);

    /** Writes a profile into HBase and answers it as read back (ProfileFlow). */
    int profileMsgId = 3;

    ProfileRes profile(ProfileReq req);

    /** Greets and places an order at the shop service over HTTP, answering both (ShopFlow). */
    int shopMsgId = 4;

    ShopRes shop(ShopReq req);

    /** Served by the route of bperoutes.xml: who becomes name for EchoFlow, message comes back as greeting. */
    int greetMsgId = 5;

    GreetRes greet(GreetReq req);
}
