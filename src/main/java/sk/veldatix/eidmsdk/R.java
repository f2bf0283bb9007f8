package sk.veldatix.eidmsdk;

public final class R {
}
