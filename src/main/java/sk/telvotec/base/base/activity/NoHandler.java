package sk.telvotec.base.base.activity;

/**
 * In case that activity doesn't need handler
 */
public interface NoHandler extends BaseHandler {

}
