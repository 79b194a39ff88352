package net.pelnono.peripheral.genericscale.jpos.utils;

/**
 * Counting semaphore used by the asynchronous reader thread; acquire and release are those of
 * java.util.concurrent.Semaphore.
 */
public class Semaphore extends java.util.concurrent.Semaphore
{
    public Semaphore(int permits)
    {
        super(permits);
    }
}
