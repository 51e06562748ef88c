package co.miveza.mgcsc.apis;

/**
 * Declares no methods; it serves only as the return type of LoadMivezaObjectDetection.
 */
public interface MivezaObjectDetection2 {
}
