// What every generated spec does first: the agent starts a fresh session for the suite.
export class SpecSetup {
  static generatedSpecSetup() {
    beforeAll(() => nwAgent.newSession());
  }

  static psrSpecSetup() {
    beforeAll(() => nwAgent.newSession());
  }
}
