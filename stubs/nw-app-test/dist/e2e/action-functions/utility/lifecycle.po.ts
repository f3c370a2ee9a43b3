// Switches the signed-in user to a lifecycle.
export class LifecyclePO {
  static async setLifecycle(lifecycle: string) {
    nwAgent.setLifecycle(lifecycle);
  }
}
