package sk.telvotec.base.base.activity;

/**
 * Each activity has to have handler.
 * It is constructed as an interface that handles action from activity.
 */
public interface BaseHandler {

}
