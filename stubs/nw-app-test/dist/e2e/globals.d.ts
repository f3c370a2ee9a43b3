// The test runner's globals, as nw-app-test-driver provides them.
declare function describe(name: string, body: () => void): void;
declare function it(name: string, body: () => Promise<void> | void): void;
declare function beforeAll(body: () => Promise<void> | void): void;
declare function afterAll(body: () => Promise<void> | void): void;
declare function afterEach(body: () => Promise<void> | void): void;
declare function fail(error?: any): void;
// The agent: signs in, performs steps and runs report tests for the page objects.
declare const nwAgent: any;
// The browser the agent drives: execute runs a script in the open page (window.print() prints it).
declare const browser: any;
declare const process: any;
