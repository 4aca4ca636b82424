/**
 * A book on the library's shelves.
 */
export class Book {
  title: string = '';
  author: string = '';
  pages: number = 0;

  constructor(title: string, author: string, pages: number) {
    this.title = title;
    this.author = author;
    this.pages = pages;
  }

  isLong(): boolean {
    return this.pages > 300;
  }

  describe(): string {
    return this.title + ' by ' + this.author;
  }
}
