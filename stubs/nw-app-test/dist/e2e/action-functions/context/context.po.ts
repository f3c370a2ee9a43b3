// The test's context: the lifecycle it works in.
export class CTX {
  static context = { lifecycle: '' };

  static setLifecycle(lifecycle: string) {
    CTX.context.lifecycle = lifecycle;
  }
}
